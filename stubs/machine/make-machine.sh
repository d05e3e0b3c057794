#!/bin/bash
# Stand-in Oracle machine: lays out in <dir> an Oracle setup that the plug-in and the stand-in tools read and change
# through files only, owned by the user who runs this script:
#   siha     <dir>/oraInst.loc and <dir>/oratab (as /etc holds them), the central inventory <dir>/oraInventory, an
#            Oracle Restart (SIHA) Grid home <dir>/grid and a database home <dir>/dbhome_1 running the single-instance
#            database orcl (PDB ORCLPDB), ORACLE_BASE <dir>/base; all 12.2.0.1.0.
#   cluster  the same files for a two-node Oracle Clusterware (CRS) cluster whose nodes are both this machine: the
#            short host name and localhost (opatchauto takes both as local hosts); the Grid home <dir>/grid (stack
#            ONLINE on both nodes, ASM +ASM1/+ASM2) and the RAC database home <dir>/dbhome_1 running the RAC database
#            racdb (instances racdb1, racdb2; PDB RACPDB) and the RAC One Node database rone (instance rone_1 on the
#            first node); all 12.2.0.1.0. A third argument names the second node instead of localhost (a name that is
#            not this machine's makes it a remote node to opatchauto, e.g. for -remote).
#   sdb      the shard host of a sharded database (no Grid home, no Clusterware): the shard homes <dir>/dbhome_1
#            (primary shard sh1) and <dir>/dbhome_2 (its Data Guard physical standby sh1_sb), single-instance
#            databases (DB_NAME sh1) running without Clusterware, each kept in <home>/dbs/instances.state; the home
#            <dir>/cathome of the catalog host, which opatchauto -sdb runs from (not a shard home); all 12.2.0.1.0.
#            The catalog and the wallet are made with stubs/bin/make-sdb-catalog.sh and make-sdb-wallet.sh.
# Templates are in stubs/machine/templates, the tools in stubs/machine/tools. The homes' OPatch/opatchauto and the
# Java-running scripts call back into this project (its stubs/bin/opatchauto and target/).
# Usage: make-machine.sh <dir> [siha|cluster|sdb] [second node of cluster]
set -e
here="$(cd "$(dirname "$0")" && pwd)"
project="$(cd "$here/../.." && pwd)"
dir="$1"
variant="${2:-siha}"
if [ -z "$dir" ]; then
  echo "Usage: $0 <dir> [siha|cluster|sdb]" >&2
  exit 2
fi
case "$variant" in
  siha|cluster|sdb) ;;
  *) echo "$0: unknown variant '$variant' (siha, cluster, sdb)" >&2; exit 2 ;;
esac
mkdir -p "$dir"
dir="$(cd "$dir" && pwd)"
if [ -e "$dir/oraInst.loc" ]; then
  echo "$0: $dir already holds a machine" >&2
  exit 1
fi

node="$(hostname)"
node="${node%%.*}"
node2="${3:-localhost}"
griddesc="Oracle Grid Infrastructure for a standalone server (Oracle Restart)"
[ "$variant" = cluster ] && griddesc="Oracle Grid Infrastructure for a cluster"
if [ "$variant" = cluster ] && [ "$node" = "$node2" ]; then
  echo "$0: the host name is $node2: the cluster's two node names would be the same" >&2
  exit 1
fi
group="$(id -gn)"
grid="$dir/grid"
db="$dir/dbhome_1"
base="$dir/base"
inventory="$dir/oraInventory"
templates="$here/templates"
tools="$here/tools"

# fill <template> <dest> [NAME=value ...]: copies a template with @NAME@ replaced.
fill() {
  local src="$1" dest="$2"
  shift 2
  local script="s|@NODE@|$node|g;s|@NODE2@|$node2|g;s|@GRID_DESC@|$griddesc|g;s|@GRID_HOME@|$grid|g;s|@DB_HOME@|$db|g;s|@ORACLE_BASE@|$base|g;s|@INVENTORY@|$inventory|g;s|@GROUP@|$group|g;s|@PROJECT@|$project|g"
  local kv
  for kv in "$@"; do
    script="$script;s|@${kv%%=*}@|${kv#*=}|g"
  done
  mkdir -p "$(dirname "$dest")"
  sed "$script" "$src" > "$dest"
}

tool() {
  local name="$1" dest="$2"
  fill "$tools/$name" "$dest"
  chmod 755 "$dest"
}

# home <path> <comps template> <name>: the parts every home has.
home() {
  local oh="$1" comps="$2" name="$3"
  mkdir -p "$oh/inventory/oneoffs" "$oh/cfgtoollogs" "$oh/OPatch/auto/dbsessioninfo" "$oh/perl/bin" "$oh/perl/lib" \
    "$oh/bin"
  cp "$dir/oraInst.loc" "$oh/oraInst.loc"
  fill "$templates/$comps" "$oh/inventory/ContentsXML/comps.xml"
  fill "$templates/oraclehomeproperties.xml" "$oh/inventory/ContentsXML/oraclehomeproperties.xml" \
    "GUID=$(od -An -N8 -tx1 /dev/urandom | tr -d ' \n')" "HOME_NAME=$name"
  ln -s "$(command -v perl)" "$oh/perl/bin/perl"
  cp "$tools/StandIn.pm" "$oh/perl/lib/StandIn.pm"
  cp "$templates/version.txt" "$oh/OPatch/version.txt"
  tool opatch "$oh/OPatch/opatch"
  tool datapatch "$oh/OPatch/datapatch"
  tool opatchauto "$oh/OPatch/opatchauto"
  local s
  for s in ZipUnzip.pl PatchLevelReport.pl detecthas.pl remotevalidation.sh OPatchAutoDB.pl; do
    tool "$s" "$oh/OPatch/auto/database/bin/$s"
  done
  tool srvctl "$oh/bin/srvctl"
  tool sqlplus "$oh/bin/sqlplus"
}

if [ "$variant" = sdb ]; then
  fill "$templates/oraInst.loc" "$dir/oraInst.loc"
  printf 'sh1:%s:N\nsh1_sb:%s:N\n' "$db" "$dir/dbhome_2" > "$dir/oratab"
  fill "$templates/inventory-sdb.xml" "$inventory/ContentsXML/inventory.xml" "DB_HOME2=$dir/dbhome_2" \
    "CAT_HOME=$dir/cathome"
  db="$dir/cathome"
  home "$db" comps-db.xml OraDB12Home3
  for shard in 1:sh1:PRIMARY 2:sh1_sb:PHYSICAL_STANDBY; do
    IFS=: read -r n name role <<< "$shard"
    db="$dir/dbhome_$n"
    home "$db" comps-db.xml "OraDB12Home$n"
    tool rootadd_rdbms.sh "$db/rdbms/install/rootadd_rdbms.sh"
    fill "$templates/instances.state" "$db/dbs/instances.state" "DB=$name" "DB_NAME=sh1" "ROLE=$role"
    touch "$db/dbs/spfile$name.ora"
  done
  echo "Stand-in Oracle machine (sdb) in $dir:"
  echo "  inventory pointer  $dir/oraInst.loc"
  echo "  shard homes        $dir/dbhome_1 (primary shard sh1), $dir/dbhome_2 (standby sh1_sb), running, node $node"
  echo "  catalog host home  $dir/cathome"
  exit 0
fi
fill "$templates/oraInst.loc" "$dir/oraInst.loc"
if [ "$variant" = cluster ]; then
  printf '+ASM1:%s:N\nracdb:%s:N\nrone:%s:N\n' "$grid" "$db" "$db" > "$dir/oratab"
  fill "$templates/inventory-cluster.xml" "$inventory/ContentsXML/inventory.xml"
else
  printf '+ASM:%s:N\norcl:%s:N\n' "$grid" "$db" > "$dir/oratab"
  fill "$templates/inventory.xml" "$inventory/ContentsXML/inventory.xml"
fi
mkdir -p "$base"

home "$grid" comps-grid.xml OraGI12Home1
tool crsctl "$grid/bin/crsctl"
tool roothas.pl "$grid/crs/install/roothas.pl"
tool roothas.pl "$grid/crs/install/rootcrs.pl"
printf 'ORACLE_HOME=%s\nORACLE_BASE=%s\nCRS_NODEVIPS=\n' "$grid" "$base" > "$grid/crs/install/crsconfig_params"
tool rootadd_rdbms.sh "$grid/rdbms/install/rootadd_rdbms.sh"
fill "$templates/clusterware-$variant.state" "$grid/crs/clusterware.state"

home "$db" comps-db.xml OraDB12Home1
tool rootadd_rdbms.sh "$db/rdbms/install/rootadd_rdbms.sh"
# each database instance starts from an spfile in its home's dbs/
mkdir -p "$db/dbs"
for sid in $(sed -n 's/^db\.[^.]*\.instance\.[^=]*=//p' "$grid/crs/clusterware.state"); do
  touch "$db/dbs/spfile$sid.ora"
done
# a cluster's Grid home at 12.2 is patched with -wallet: the user of each node's ssh alias (wallet stand-in file)
if [ "$variant" = cluster ]; then
  mkdir -p "$dir/wallet"
  printf 'oracle/%s:ssh/username=%s\noracle/%s:ssh/password=standin\n' "$node" "$(id -un)" "$node" "$node2" "$(id -un)" \
    "$node2" > "$dir/wallet/secrets.properties"
fi

echo "Stand-in Oracle machine ($variant) in $dir:"
echo "  inventory pointer  $dir/oraInst.loc"
if [ "$variant" = cluster ]; then
  echo "  Grid home          $grid (Oracle Clusterware, nodes $node and $node2)"
  echo "  database home      $db (RAC database racdb, RAC One Node database rone, running)"
  echo "  wallet             $dir/wallet (-wallet: user $(id -un) on both nodes)"
else
  echo "  Grid home          $grid (Oracle Restart, node $node)"
  echo "  database home      $db (database orcl, running)"
fi
