#!/usr/bin/perl
# Stand-in for the document-fetch script that renviza.watson.wea.factoid.AnswerDocument.fetchOneDocument
# runs (through renviza.util.Shell.execute) for AnswerChunkGenerater and AnswerChunk.
#
# Use:  stubs/getDoc.perl --index STORE ID
# Prints the document ID of STORE as XML (<DOC><DOCID>ID</DOCID><TEXT>text</TEXT></DOC>, the text
# XML-escaped, one sentence a line); an unknown ID prints nothing and exits 1.
# STORE is a folder holding one file per document (file name = ID, content = text), or a file of
# <DOCID>/<TEXT> blocks as stubs/DocServer.java describes. Point the client at it with
# -Drenviza.getdoc.script=stubs/getDoc.perl -Drenviza.getdoc.index=STORE.
use strict;
use warnings;
use Getopt::Long;
use Encode qw(decode);

binmode(STDOUT, ':encoding(UTF-8)');
my $index;
GetOptions('index=s' => \$index) or die "usage: $0 --index STORE ID\n";
my $raw = shift @ARGV;
die "usage: $0 --index STORE ID\n" unless defined $index && defined $raw;
my $id = decode('UTF-8', $raw);

my $text;
if (-d $index) {
	my $path = "$index/$raw";
	if (index($raw, '/') < 0 && -f $path) {
		open(my $in, '<:encoding(UTF-8)', $path) or die "$path: $!\n";
		local $/;
		$text = <$in>;
		close($in);
	}
} else {
	open(my $in, '<:encoding(UTF-8)', $index) or die "$index: $!\n";
	my ($cur, $body);
	while (my $line = <$in>) {
		chomp $line;
		(my $tag = $line) =~ s/^\s+|\s+$//g;
		if (defined $body && $tag ne '</TEXT>') {
			$body .= "$line\n";
		} elsif ($tag eq '<DOCID>') {
			($cur = <$in>) =~ s/^\s+|\s+$//g;
		} elsif ($tag eq '<TEXT>') {
			$body = '';
		} elsif ($tag eq '</TEXT>') {
			if ($cur eq $id) { $text = $body; last; }
			undef $body;
		}
	}
	close($in);
}
unless (defined $text) {
	print STDERR "getDoc.perl: no document $id in $index\n";
	exit 1;
}
$text =~ s/^\s+|\s+$//g;
for ($text, $id) {
	s/&/&amp;/g;
	s/</&lt;/g;
	s/>/&gt;/g;
}
print "<DOC>\n<DOCID>$id</DOCID>\n<TEXT>\n$text\n</TEXT>\n</DOC>\n";
