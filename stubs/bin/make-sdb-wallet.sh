#!/bin/bash
# Stand-in for making the opatchauto -wallet (mkstore/patchingWallet): writes <wallet dir>/secrets.properties in the
# format the wallet stand-in (oracle.security.pki) reads, with the catalog's jdbc credential (alias <sid>:jdbc) and
# the ssh credential of each host (alias <host>:ssh). An existing secrets file is replaced.
#
# usage: make-sdb-wallet.sh <wallet dir> <sid> <catalog user> <catalog password> <os user> <os password> [host ...]
#   hosts default to this machine's short name (hostname -s).
set -e
if [ $# -lt 6 ]; then
  sed -n '6,7s/^# \{0,1\}//p' "$0" >&2
  exit 2
fi
dir=$1; sid=$2; dbUser=$3; dbPassword=$4; osUser=$5; osPassword=$6; shift 6
[ $# -gt 0 ] || set -- "$(hostname -s)"
mkdir -p "$dir"
umask 077
{
  echo "oracle/$sid:jdbc/username=$dbUser"
  echo "oracle/$sid:jdbc/password=$dbPassword"
  for host in "$@"; do
    echo "oracle/$host:ssh/username=$osUser"
    echo "oracle/$host:ssh/password=$osPassword"
  done
} > "$dir/secrets.properties"
echo "Wallet: $dir/secrets.properties"
