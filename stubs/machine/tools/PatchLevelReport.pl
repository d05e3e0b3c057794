#!/usr/bin/perl
# Stand-in for OPatch/auto/database/bin/PatchLevelReport.pl of opatchauto: runs the plug-in's
# OracleHomePatchLevelFinder with the same arguments (-OHLIST=<homes> -OBJECTLOC=<file> -INVPTRLOC=<oraInst.loc>),
# which writes the patch level of the homes to the object file. The plug-in's classes are those of the project the
# machine was made from (@PROJECT@), or $OPATCHAUTO_CLASSPATH when set.
use strict;
use warnings;
my $project = '@PROJECT@';
my $cp = $ENV{OPATCHAUTO_CLASSPATH} // "$project/target/classes:$project/target/lib/*";
exec('java', '-cp', $cp, 'com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevelFinder', @ARGV)
  or die "Cannot run java: $!\n";
