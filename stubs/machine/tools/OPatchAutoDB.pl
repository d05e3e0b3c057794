#!/usr/bin/perl
# Stand-in for OPatch/auto/database/bin/OPatchAutoDB.pl, the DB plug-in's entry script of opatchauto: hands its
# arguments to this home's opatchauto (the plug-in reads only the owner of this file).
use strict;
use warnings;
use FindBin;
exec("$FindBin::RealBin/../../../opatchauto", @ARGV) or die "Cannot run opatchauto: $!\n";
