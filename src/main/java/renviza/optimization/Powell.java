package renviza.optimization;

/**
 * Powell's direction-set method: minimises a Function without derivatives. The constructor runs
 * the search from the given point and leaves the best point found in that same array.
 */
public class Powell {

	/** Print the value after each iteration. */
	public static boolean debug = false;

	private static final int ITMAX = 200;
	private static final double GOLD = 1.618034, CGOLD = 0.3819660, GLIMIT = 100.0, TINY = 1.0e-20;

	private final Function func;
	private double fret;

	/**
	 * @param func the function to minimise
	 * @param p the starting point; holds the minimum on return
	 * @param ftol fractional tolerance on the function value
	 */
	public Powell(Function func, double[] p, double ftol) {
		this.func = func;
		int n = p.length;
		double[][] xi = new double[n][n];
		for (int i = 0; i < n; i++) {
			xi[i][i] = 1.0;
		}
		double[] pt = p.clone(), ptt = new double[n], dir = new double[n];
		fret = func.eval(p);
		for (int iter = 1; ; iter++) {
			double fp = fret, del = 0.0;
			int ibig = 0;
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) {
					dir[j] = xi[j][i];
				}
				double fptt = fret;
				linmin(p, dir);
				if (fptt - fret > del) {
					del = fptt - fret;
					ibig = i;
				}
			}
			if (debug) {
				System.out.println("Powell iteration " + iter + ": " + fret);
			}
			if (2.0 * (fp - fret) <= ftol * (Math.abs(fp) + Math.abs(fret)) + TINY || iter == ITMAX) {
				return;
			}
			for (int j = 0; j < n; j++) {
				ptt[j] = 2.0 * p[j] - pt[j];
				dir[j] = p[j] - pt[j];
				pt[j] = p[j];
			}
			double fptt = func.eval(ptt);
			if (fptt < fp) {
				double t = 2.0 * (fp - 2.0 * fret + fptt) * sqr(fp - fret - del) - del * sqr(fp - fptt);
				if (t < 0.0) {
					linmin(p, dir);
					for (int j = 0; j < n; j++) {
						xi[j][ibig] = xi[j][n - 1];
						xi[j][n - 1] = dir[j];
					}
				}
			}
		}
	}

	private static double sqr(double x) {
		return x * x;
	}

	/** Value along the line p + x * dir. */
	private double f1dim(double[] p, double[] dir, double x) {
		double[] xt = new double[p.length];
		for (int j = 0; j < p.length; j++) {
			xt[j] = p[j] + x * dir[j];
		}
		return func.eval(xt);
	}

	/**
	 * Moves p to the minimum along dir (bracketing, then Brent's method), scales dir by the step
	 * taken and sets fret to the value there.
	 */
	private void linmin(double[] p, double[] dir) {
		// bracket a minimum: a < b < c (or reversed) with f(b) below both
		double ax = 0.0, bx = 1.0;
		double fa = f1dim(p, dir, ax), fb = f1dim(p, dir, bx);
		if (fb > fa) {
			double t = ax; ax = bx; bx = t;
			t = fa; fa = fb; fb = t;
		}
		double cx = bx + GOLD * (bx - ax), fc = f1dim(p, dir, cx);
		while (fb > fc) {
			double r = (bx - ax) * (fb - fc), q = (bx - cx) * (fb - fa);
			double u = bx - ((bx - cx) * q - (bx - ax) * r) / (2.0 * Math.copySign(Math.max(Math.abs(q - r), TINY), q - r));
			double ulim = bx + GLIMIT * (cx - bx), fu;
			if ((bx - u) * (u - cx) > 0.0) {
				fu = f1dim(p, dir, u);
				if (fu < fc) {
					ax = bx; bx = u; fa = fb; fb = fu;
					break;
				} else if (fu > fb) {
					cx = u; fc = fu;
					break;
				}
				u = cx + GOLD * (cx - bx);
				fu = f1dim(p, dir, u);
			} else if ((cx - u) * (u - ulim) > 0.0) {
				fu = f1dim(p, dir, u);
				if (fu < fc) {
					bx = cx; cx = u; u = cx + GOLD * (cx - bx);
					fb = fc; fc = fu; fu = f1dim(p, dir, u);
				}
			} else if ((u - ulim) * (ulim - cx) >= 0.0) {
				u = ulim;
				fu = f1dim(p, dir, u);
			} else {
				u = cx + GOLD * (cx - bx);
				fu = f1dim(p, dir, u);
			}
			ax = bx; bx = cx; cx = u;
			fa = fb; fb = fc; fc = fu;
		}
		// Brent's method on the bracket
		double a = Math.min(ax, cx), b = Math.max(ax, cx);
		double x = bx, w = bx, v = bx, fx = fb, fw = fb, fv = fb, d = 0.0, e = 0.0;
		for (int iter = 0; iter < 100; iter++) {
			double xm = 0.5 * (a + b), tol1 = 2.0e-4 * Math.abs(x) + 1.0e-10, tol2 = 2.0 * tol1;
			if (Math.abs(x - xm) <= tol2 - 0.5 * (b - a)) {
				break;
			}
			if (Math.abs(e) > tol1) {
				double r = (x - w) * (fx - fv), q = (x - v) * (fx - fw), pp = (x - v) * q - (x - w) * r;
				q = 2.0 * (q - r);
				if (q > 0.0) {
					pp = -pp;
				}
				q = Math.abs(q);
				double etemp = e;
				e = d;
				if (Math.abs(pp) >= Math.abs(0.5 * q * etemp) || pp <= q * (a - x) || pp >= q * (b - x)) {
					e = x >= xm ? a - x : b - x;
					d = CGOLD * e;
				} else {
					d = pp / q;
					double u = x + d;
					if (u - a < tol2 || b - u < tol2) {
						d = Math.copySign(tol1, xm - x);
					}
				}
			} else {
				e = x >= xm ? a - x : b - x;
				d = CGOLD * e;
			}
			double u = Math.abs(d) >= tol1 ? x + d : x + Math.copySign(tol1, d);
			double fu = f1dim(p, dir, u);
			if (fu <= fx) {
				if (u >= x) { a = x; } else { b = x; }
				v = w; w = x; x = u;
				fv = fw; fw = fx; fx = fu;
			} else {
				if (u < x) { a = u; } else { b = u; }
				if (fu <= fw || w == x) {
					v = w; w = u; fv = fw; fw = fu;
				} else if (fu <= fv || v == x || v == w) {
					v = u; fv = fu;
				}
			}
		}
		fret = fx;
		for (int j = 0; j < p.length; j++) {
			dir[j] *= x;
			p[j] += dir[j];
		}
	}
}
