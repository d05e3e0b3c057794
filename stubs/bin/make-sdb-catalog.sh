#!/bin/bash
# Stand-in for setting up a sharded database's catalog (GDS/GSM catalog database): creates the H2 catalog
# <catalog dir>/<sid>.mv.db that the stand-in JDBC driver (oracle.jdbc.OracleDriver) opens, with the tables of
# stubs/sdb/catalog-schema.sql, and fills it for a system-managed, Data Guard sharded database whose shards live in
# homes of this machine. An existing catalog of that sid is replaced.
#
# usage: make-sdb-catalog.sh <catalog dir> <sid> <catalog user> <catalog password> [name=]<home> [[name=]<home> ...]
#   Homes are taken in pairs: the first of a pair holds a primary shard, the second its standby (same DG_BROKER_ID).
#   Primary shards are in shardgroup primary_shardgroup (region1), standbys in standby_shardgroup (region2), all in
#   shardspace shardspaceora. Default shard names: sh<n> (primary) and sh<n>_sb (standby) for pair n.
#   The version of a shard is the first VER of <home>/inventory/ContentsXML/comps.xml (-1 when there is none).
# environment: SDB_HOST   shard host (default: this machine's short name, hostname -s)
#              SDB_RAC_TYPE  RAC_TYPE of every shard (default NON_RAC; SIHA/ADMIN_RAC/POLICY_RAC need Grid on the host)
#              H2_JAR     the H2 jar (default: the h2 version of pom.xml from target/lib, else from ~/.m2)
set -e
if [ $# -lt 5 ]; then
  sed -n '6,15s/^# \{0,1\}//p' "$0" >&2
  exit 2
fi
dir=$1; sid=$2; user=$3; password=$4; shift 4
here=$(cd "$(dirname "$0")/.." && pwd)
host=${SDB_HOST:-$(hostname -s)}
racType=${SDB_RAC_TYPE:-NON_RAC}
h2=$(sed -n '/<artifactId>h2<\/artifactId>/{n;s/.*<version>\(.*\)<\/version>.*/\1/p}' "$here/../pom.xml")
jar=${H2_JAR:-$here/../target/lib/h2-$h2.jar}
[ -f "$jar" ] || jar=~/.m2/repository/com/h2database/h2/$h2/h2-$h2.jar
[ -f "$jar" ] || { echo "make-sdb-catalog: H2 jar not found; set H2_JAR" >&2; exit 1; }

q() { printf "'%s'" "${1//\'/\'\'}"; }

mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
rm -f "$dir/$sid.mv.db" "$dir/$sid.trace.db"
sql=$(mktemp)
trap 'rm -f "$sql"' EXIT
{
  echo "RUNSCRIPT FROM $(q "$here/sdb/catalog-schema.sql");"
  echo "INSERT INTO GSMADMIN_INTERNAL.CLOUD (REPLICATION_TYPE, SHARDING_TYPE) VALUES (0, 1);"
  n=0
  for arg in "$@"; do
    n=$((n + 1))
    pair=$(( (n + 1) / 2 ))
    home=${arg#*=}
    if [ $((n % 2)) -eq 1 ]; then
      name=sh$pair; primary=Y; group=primary_shardgroup; region=region1
    else
      name=sh${pair}_sb; primary=N; group=standby_shardgroup; region=region2
    fi
    [ "$arg" = "$home" ] || name=${arg%%=*}
    version=$(sed -n 's/.*<COMP NAME="[^"]*" VER="\([^"]*\)".*/\1/p' "$home/inventory/ContentsXML/comps.xml" 2>/dev/null | head -1)
    echo "INSERT INTO GSMADMIN_INTERNAL.DATABASE (DATABASE_NUM, NAME) VALUES ($n, $(q "$name"));"
    echo "INSERT INTO GSMADMIN_INTERNAL.SHA_DATABASES VALUES ($(q "$name"), '$region', $(q "$host:1521/$name"),"\
         "$(q "${version:--1}"), $(q "$racType"), '$group', $pair, 'shardspaceora', 'Y', '$primary', $(q "$host"),"\
         "$(q "$home"), 'REPLICATON_CONFIGURED');"
  done
} > "$sql"
java -cp "$jar" org.h2.tools.RunScript -url "jdbc:h2:$dir/$sid;MODE=Oracle" -user "$user" -password "$password" \
  -script "$sql"
echo "Catalog $sid: $dir/$sid.mv.db ($n shards on $host)"
