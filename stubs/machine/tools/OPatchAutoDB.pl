#!/usr/bin/perl
# Stand-in for OPatch/auto/database/bin/OPatchAutoDB.pl, the DB plug-in's entry script of opatchauto: the plug-in
# only reads the owner of this file (the home's owner); nothing runs it.
exit 0;
