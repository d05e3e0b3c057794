#!/bin/bash
# Stand-in for OPatch/auto/database/bin/remotevalidation.sh of opatchauto: checks on this host that every user of
# -USER_LIST=<u1,u2> exists and can run a command (through su when run as root, else sudo -S with -PASSWORD=).
# Prints the users it failed for and exits 1, or exits 0. Other arguments (-PERL_PATH=) are ignored.
password=
users=
for a in "$@"; do
  case "$a" in
    -PASSWORD=*) password="${a#-PASSWORD=}" ;;
    -USER_LIST=*) users="${a#-USER_LIST=}" ;;
  esac
done
failed=
for u in ${users//,/ }; do
  if ! id "$u" >/dev/null 2>&1; then
    failed="$failed $u"
  elif [ "$(id -u)" = 0 ]; then
    su "$u" -m -c true >/dev/null 2>&1 || failed="$failed $u"
  elif [ "$(id -un)" != "$u" ]; then
    echo "$password" | sudo -S -u "$u" true >/dev/null 2>&1 || failed="$failed $u"
  fi
done
if [ -n "$failed" ]; then
  echo "Validation failed for user(s):$failed"
  exit 1
fi
echo "Validation successful for user(s): $users"
exit 0
