# Stand-in machine helpers shared by the stand-in Oracle tools (srvctl, crsctl, sqlplus, opatch, datapatch,
# roothas.pl, ...): find the home a tool runs from, the central inventory and the Grid home, and read and
# rewrite the Clusterware state file <grid home>/crs/clusterware.state (format: the README's section "The
# clusterware state file").
# The machine script copies it to <home>/perl/lib/StandIn.pm.
package StandIn;

use strict;
use warnings;
use Cwd qw(abs_path);
use File::Basename qw(dirname);
use POSIX qw(strftime);

# The home a tool runs from: the first folder above the script that holds inventory/ContentsXML/comps.xml.
sub home_of {
  my ($script) = @_;
  my $dir = dirname(abs_path($script));
  while ($dir ne '/' && $dir ne '') {
    return $dir if -f "$dir/inventory/ContentsXML/comps.xml";
    $dir = dirname($dir);
  }
  die "$script: not inside an Oracle home\n";
}

sub read_file {
  my ($f) = @_;
  open my $in, '<', $f or return undef;
  local $/;
  my $c = <$in>;
  close $in;
  return $c;
}

sub write_file {
  my ($f, $content) = @_;
  open my $out, '>', $f or die "Cannot write $f: $!\n";
  print $out $content;
  close $out;
}

# inventory_loc of an oraInst.loc file.
sub inventory_loc {
  my ($inv_ptr) = @_;
  my $c = read_file($inv_ptr);
  return undef unless defined $c;
  return $1 if $c =~ /^\s*inventory_loc\s*=\s*(\S+)/m;
  return undef;
}

# The oraInst.loc a tool uses: the one given (-invPtrLoc), else <home>/oraInst.loc.
sub inv_ptr {
  my ($home, $given) = @_;
  return $given if defined $given && $given ne '';
  return "$home/oraInst.loc";
}

# The HOME elements of the central inventory: list of { name, loc, crs }.
sub inventory_homes {
  my ($inv_ptr) = @_;
  my $inv = inventory_loc($inv_ptr);
  return () unless defined $inv;
  my $xml = read_file("$inv/ContentsXML/inventory.xml");
  return () unless defined $xml;
  my @homes;
  while ($xml =~ /<HOME\s([^>]*)>/g) {
    my $attrs = $1;
    my %a;
    while ($attrs =~ /(\w+)="([^"]*)"/g) { $a{$1} = $2; }
    next if defined $a{REMOVED} && $a{REMOVED} eq 'T';
    push @homes, { name => $a{NAME}, loc => $a{LOC}, crs => (defined $a{CRS} && $a{CRS} eq 'true') };
  }
  return @homes;
}

# The Grid home: the CRS="true" home of the inventory this home points at.
sub grid_home {
  my ($home, $given_inv_ptr) = @_;
  foreach my $h (inventory_homes(inv_ptr($home, $given_inv_ptr))) {
    return $h->{loc} if $h->{crs};
  }
  return undef;
}

sub state_file {
  my ($grid) = @_;
  return "$grid/crs/clusterware.state";
}

# The state file of the databases of a home: the Grid home's clusterware.state, or, on a machine without a Grid
# home, <home>/dbs/instances.state (same format, configured=none) for its databases that run without Clusterware.
sub db_state_file {
  my ($home, $given_inv_ptr) = @_;
  my $grid = grid_home($home, $given_inv_ptr);
  return defined $grid ? state_file($grid) : "$home/dbs/instances.state";
}

# The state as a hash (key => value); empty when the file is missing.
sub read_state {
  my ($file) = @_;
  my %s;
  my $c = read_file($file);
  return %s unless defined $c;
  foreach my $line (split /\n/, $c) {
    next if $line =~ /^\s*#/ || $line !~ /=/;
    my ($k, $v) = split /=/, $line, 2;
    $v =~ s/\s+$//;
    $s{$k} = $v;
  }
  return %s;
}

# Sets keys in place (appends the keys not there yet), keeping comments and order.
sub set_state {
  my ($file, %kv) = @_;
  my @lines = split /\n/, (read_file($file) // '');
  my %done;
  foreach my $line (@lines) {
    next if $line =~ /^\s*#/ || $line !~ /=/;
    my ($k) = split /=/, $line, 2;
    if (exists $kv{$k}) {
      $line = "$k=$kv{$k}";
      $done{$k} = 1;
    }
  }
  foreach my $k (sort keys %kv) {
    push @lines, "$k=$kv{$k}" unless $done{$k};
  }
  write_file($file, join("\n", @lines) . "\n");
}

sub list {
  my ($v) = @_;
  return () unless defined $v && $v ne '';
  return split /,/, $v;
}

sub is_online {
  my ($v) = @_;
  return defined $v && uc($v) eq 'ONLINE';
}

# Whether the instance of a database on a node runs: the node's stack and the instance are ONLINE.
sub db_running {
  my ($state, $db, $node) = @_;
  return is_online($state->{"node.$node.stack"}) && is_online($state->{"db.$db.state.$node"});
}

# Databases of the state whose home is $home.
sub databases_of_home {
  my ($state, $home) = @_;
  my $canon = canon($home);
  return grep { defined $state->{"db.$_.home"} && canon($state->{"db.$_.home"}) eq $canon } list($state->{databases});
}

# The database and node of an instance name (ORACLE_SID).
sub database_of_sid {
  my ($state, $sid) = @_;
  foreach my $db (list($state->{databases})) {
    foreach my $k (keys %$state) {
      if ($k =~ /^db\.\Q$db\E\.instance\.(.+)$/ && $state->{$k} eq $sid) {
        return ($db, $1);
      }
    }
  }
  return ();
}

sub canon {
  my ($p) = @_;
  my $a = abs_path($p);
  $a = $p unless defined $a;
  $a =~ s{/+$}{};
  return $a;
}

# <home>/inventory/ContentsXML/oraclehomeproperties.xml: ORACLE_BASE, ARU id and description.
sub home_property {
  my ($home, $name) = @_;
  my $c = read_file("$home/inventory/ContentsXML/oraclehomeproperties.xml") // '';
  return $1 if $name eq 'ARU_ID' && $c =~ /<ARU_ID>([^<]*)</;
  return $1 if $name eq 'ARU_ID_DESCRIPTION' && $c =~ /<ARU_ID_DESCRIPTION>([^<]*)</;
  return $1 if $c =~ /<PROPERTY\s+NAME="\Q$name\E"\s+VAL="([^"]*)"/;
  return undef;
}

# The top-level components of a home: list of [name, version, external name].
sub top_components {
  my ($home) = @_;
  my $c = read_file("$home/inventory/ContentsXML/comps.xml") // '';
  my @comps;
  if ($c =~ /<TL_LIST>(.*?)<\/TL_LIST>/s) {
    my $tl = $1;
    while ($tl =~ /<COMP\s+NAME="([^"]*)"\s+VER="([^"]*)"[^>]*>(.*?)<\/COMP>/sg) {
      my ($n, $v, $body) = ($1, $2, $3);
      my $ext = $body =~ /<EXT_NAME>([^<]*)</ ? $1 : $n;
      push @comps, [$n, $v, $ext];
    }
  }
  return @comps;
}

# An element's text or an attribute of a patch's etc/config/inventory.xml content.
sub patch_field {
  my ($xml, $field) = @_;
  if ($field eq 'id') {
    return $1 if $xml =~ /<patch_id\s+number="([^"]+)"/;
    return $1 if $xml =~ /<reference_id\s+number="([^"]+)"/;
    return undef;
  }
  return $1 if $xml =~ /<$field>\s*([^<]*?)\s*<\/$field>/;
  return undef;
}

# Installed patches of a home: list of { id, dir, xml }, in name order.
sub installed_patches {
  my ($home) = @_;
  my @patches;
  my $dir = "$home/inventory/oneoffs";
  opendir my $dh, $dir or return ();
  foreach my $e (sort readdir $dh) {
    next if $e =~ /^\./;
    my $xml = read_file("$dir/$e/etc/config/inventory.xml");
    next unless defined $xml;
    push @patches, { id => (patch_field($xml, 'id') // $e), dir => "$dir/$e", xml => $xml };
  }
  closedir $dh;
  return @patches;
}

sub now {
  return strftime('%a %b %d %H:%M:%S %Z %Y', localtime);
}

sub stamp {
  return strftime('%Y-%m-%d_%H-%M-%S', localtime);
}

sub short_host {
  my $h = `hostname`;
  chomp $h;
  $h =~ s/\..*$//;
  return $h;
}

1;
