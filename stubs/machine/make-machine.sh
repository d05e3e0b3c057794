#!/bin/bash
# Stand-in Oracle machine: lays out in <dir> an Oracle setup that the plug-in and the stand-in tools read and change
# through files only, owned by the user who runs this script:
#   siha     <dir>/oraInst.loc and <dir>/oratab (as /etc holds them), the central inventory <dir>/oraInventory, an
#            Oracle Restart (SIHA) Grid home <dir>/grid and a database home <dir>/dbhome_1 running the single-instance
#            database orcl (PDB ORCLPDB), ORACLE_BASE <dir>/base; all 12.2.0.1.0.
#   cluster  (a later issue; not built yet)
# Templates are in stubs/machine/templates, the tools in stubs/machine/tools. The homes' OPatch/opatchauto and the
# Java-running scripts call back into this project (its stubs/bin/opatchauto and target/).
# Usage: make-machine.sh <dir> [siha]
set -e
here="$(cd "$(dirname "$0")" && pwd)"
project="$(cd "$here/../.." && pwd)"
dir="$1"
variant="${2:-siha}"
if [ -z "$dir" ]; then
  echo "Usage: $0 <dir> [siha]" >&2
  exit 2
fi
case "$variant" in
  siha) ;;
  cluster) echo "$0: the cluster variant is not built yet" >&2; exit 2 ;;
  *) echo "$0: unknown variant '$variant' (siha)" >&2; exit 2 ;;
esac
mkdir -p "$dir"
dir="$(cd "$dir" && pwd)"
if [ -e "$dir/oraInst.loc" ]; then
  echo "$0: $dir already holds a machine" >&2
  exit 1
fi

node="$(hostname)"
node="${node%%.*}"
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
  local script="s|@NODE@|$node|g;s|@GRID_HOME@|$grid|g;s|@DB_HOME@|$db|g;s|@ORACLE_BASE@|$base|g;s|@INVENTORY@|$inventory|g;s|@GROUP@|$group|g;s|@PROJECT@|$project|g"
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
    "$oh/bin" "$oh/dbs"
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

fill "$templates/oraInst.loc" "$dir/oraInst.loc"
printf '+ASM:%s:N\norcl:%s:N\n' "$grid" "$db" > "$dir/oratab"
fill "$templates/inventory.xml" "$inventory/ContentsXML/inventory.xml"
mkdir -p "$base"

home "$grid" comps-grid.xml OraGI12Home1
tool crsctl "$grid/bin/crsctl"
tool roothas.pl "$grid/crs/install/roothas.pl"
tool roothas.pl "$grid/crs/install/rootcrs.pl"
printf 'ORACLE_HOME=%s\nORACLE_BASE=%s\nCRS_NODEVIPS=\n' "$grid" "$base" > "$grid/crs/install/crsconfig_params"
tool rootadd_rdbms.sh "$grid/rdbms/install/rootadd_rdbms.sh"
fill "$templates/clusterware-$variant.state" "$grid/crs/clusterware.state"

home "$db" comps-db.xml OraDB12Home1
tool emctl "$db/bin/emctl"
tool rootadd_rdbms.sh "$db/rdbms/install/rootadd_rdbms.sh"
mkdir -p "$db/rdbms/admin" "$base/oradata/ORCL"
printf 'db_name=orcl\n' > "$db/dbs/initorcl.ora"

echo "Stand-in Oracle machine ($variant) in $dir:"
echo "  inventory pointer  $dir/oraInst.loc"
echo "  Grid home          $grid (Oracle Restart, node $node)"
echo "  database home      $db (database orcl, running)"
