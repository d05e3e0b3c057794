#!/usr/bin/perl
# Stand-in for OPatch/auto/database/bin/detecthas.pl of opatchauto: on this host, captures the Clusterware / Oracle
# Restart configuration that the home given with -oh runs under, with the plug-in's TopologyCreator (plug-in classes
# of the project the machine was made from, @PROJECT@, or $OPATCHAUTO_CLASSPATH when set), and leaves it as
# <home>/OPatch/auto/dbtmp/instance/opatch_remote_<short host>_config.xml. Prints "Failed to collect grid details"
# when the capture fails.
use strict;
use warnings;
use File::Path qw(make_path);
use File::Copy qw(move);

my $project = '@PROJECT@';
my $oh;
for (my $i = 0; $i < @ARGV; $i++) { $oh = $ARGV[$i + 1] if $ARGV[$i] eq '-oh'; }
die "Usage: detecthas.pl -oh <oracle home>\n" unless defined $oh;
my $host = `hostname`;
chomp $host;
$host =~ s/\..*$//;
my $work = "$oh/OPatch/auto/dbtmp/instance";
make_path($work);
my $cp = $ENV{OPATCHAUTO_CLASSPATH} // "$project/target/classes:$project/target/lib/*";
my $rc = system('java', "-DOPatch.ORACLE_HOME=$oh", "-DOPatchauto.PATCHWORK_PATH=$work", '-cp', $cp,
                'com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyCreator', 'apply',
                '-invPtrLoc', "$oh/oraInst.loc");
if ($rc != 0 || !move('/tmp/opatch_gi_apply_config.xml', "$work/opatch_remote_${host}_config.xml")) {
  print "Failed to collect grid details\n";
  exit 1;
}
exit 0;
