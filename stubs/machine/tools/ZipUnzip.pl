#!/usr/bin/perl
# Stand-in for OPatch/auto/database/bin/ZipUnzip.pl of opatchauto: "zip <folder> <zip file>" packs the folder (with
# its own name as the top entry) into the zip file; "unzip <zip file> <folder>" unpacks it into the folder. It uses
# the system's zip and unzip.
use strict;
use warnings;
use File::Basename qw(dirname basename);
use File::Path qw(make_path);
use Cwd qw(abs_path);

my ($op, $from, $to) = @ARGV;
if (!defined $to || ($op ne 'zip' && $op ne 'unzip')) {
  print STDERR "Usage: ZipUnzip.pl zip <folder> <zip file> | unzip <zip file> <folder>\n";
  exit 1;
}
if ($op eq 'zip') {
  my $src = abs_path($from) or die "No such folder: $from\n";
  make_path(dirname($to));
  my $zip = abs_path(dirname($to)) . '/' . basename($to);
  unlink $zip;
  chdir dirname($src) or die "Cannot enter " . dirname($src) . ": $!\n";
  exit(system('zip', '-q', '-r', $zip, basename($src)) == 0 ? 0 : 1);
}
make_path($to);
exit(system('unzip', '-q', '-o', $from, '-d', $to) == 0 ? 0 : 1);
