#!/usr/bin/perl
# Stand-in for Oracle's root scripts <grid home>/crs/install/roothas.pl (Oracle Restart) and rootcrs.pl
# (Clusterware), as the patching flow runs them: -prepatch stops the stack of this node (the home is then
# open for patching), -postpatch starts it again; -rollback, -nonrolling and -norestart are taken as given
# (-norestart: -postpatch leaves the stack down). -postpatch copies the patch level report that opatchauto leaves in
# <grid home>/crs/install/patchreport.xml (12.2 clusters) into its log. Each run writes its log to
# <ORACLE_BASE>/crsdata/<host>/crsconfig/hapatch_<time>.log (crspatch_<host>_<time>.log for rootcrs.pl).
use strict;
use warnings;
use FindBin;
use lib "$FindBin::RealBin/../../perl/lib";
use StandIn;
use File::Basename qw(basename);
use File::Path qw(make_path);

my $home = StandIn::home_of($0);
my $is_has = basename($0) eq 'roothas.pl';
my %flag = map { $_ => 1 } @ARGV;
my $statef = StandIn::state_file($home);
my %s = StandIn::read_state($statef);
my $node = $s{'local.node'} // StandIn::short_host();
my $host = `hostname`; chomp $host;
my $base = StandIn::home_property($home, 'ORACLE_BASE') // "$home/..";
my $logdir = "$base/crsdata/$host/crsconfig";
make_path($logdir);
my $log = $is_has ? "$logdir/hapatch_" . StandIn::stamp() : "$logdir/crspatch_${host}_" . StandIn::stamp();
$log = -e "$log.log" ? "${log}_$$.log" : "$log.log";
my @out = ("Using configuration parameter file: $home/crs/install/crsconfig_params",
           "The log of current session can be found at:", "  $log");
my $stack = $is_has ? 'Oracle High Availability Services' : 'Oracle Clusterware';
my $product = $is_has ? 'Oracle Restart' : 'Oracle Clusterware';
my $rc = 0;
my @report;
if ($flag{'-prepatch'}) {
  StandIn::set_state($statef, "node.$node.stack" => 'OFFLINE');
  push @out, "CRS-4133: $stack has been stopped.",
             "$product stack is stopped and the Grid home is ready for patching.";
} elsif ($flag{'-postpatch'}) {
  if ($flag{'-norestart'}) {
    push @out, "The stack is left down (-norestart).";
  } else {
    StandIn::set_state($statef, "node.$node.stack" => 'ONLINE');
    push @out, "CRS-4123: $stack has been started.",
               "$product stack is started after patching.";
  }
  my $report = StandIn::read_file("$home/crs/install/patchreport.xml");
  @report = ("Patch level report $home/crs/install/patchreport.xml:", $report) if defined $report;
} else {
  push @out, "Usage: " . basename($0) . " {-prepatch|-postpatch} [-rollback] [-nonrolling] [-norestart]";
  $rc = 1;
}
StandIn::write_file($log, StandIn::now() . " " . basename($0) . " @ARGV\n" . join("\n", @out, @report) . "\n");
print join("\n", @out), "\n";
exit $rc;
