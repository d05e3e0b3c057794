#!/bin/bash
# Stand-in for <home>/rdbms/install/rootadd_rdbms.sh, run as root after patching: gives the home's setuid
# executables (bin/oradism, bin/extjob, bin/jssu, when present) to root with mode 4750, as the installer does.
home="$(cd "$(dirname "$0")/../.." && pwd)"
for f in oradism extjob jssu; do
  if [ -f "$home/bin/$f" ]; then
    chown root "$home/bin/$f" && chmod 4750 "$home/bin/$f" || exit 1
  fi
done
exit 0
