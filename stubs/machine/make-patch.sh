#!/bin/bash
# Stand-in patch: makes in <dir> an OPatch bundle patch <dir>/<id> (default 30000000) for Oracle 12c Release 2 (12.2.0.1.0) homes on
# Linux x86-64, as a Grid Infrastructure release update is laid out:
#   bundle.xml                      the sub-patches and the target types each applies to
#   automation/apply_automation.xml, rollback_automation.xml, messages.properties
#   <id+1>/  database release update: crs, siha, rac, sidb homes; SQL changes (patchmd.xml)
#   <id+2>/  OCW release update:      crs, siha, rac, sidb homes; no SQL changes
#   <id+3>/  ACFS release update:     crs, siha homes; no SQL changes
# each sub-patch with etc/config/inventory.xml and etc/config/actions.xml.
# Usage: make-patch.sh <dir> [id]
set -e
dir="$1"
id="${2:-30000000}"
if [ -z "$dir" ]; then
  echo "Usage: $0 <dir> [id]" >&2
  exit 2
fi
patch="$dir/$id"
mkdir -p "$patch/automation"
dbru=$((id + 1))
ocw=$((id + 2))
acfs=$((id + 3))

cat > "$patch/bundle.xml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<bundle type="GI_RU">
  <entity location="$dbru">
    <target type="crs"/>
    <target type="siha"/>
    <target type="rac"/>
    <target type="sidb"/>
  </entity>
  <entity location="$ocw">
    <target type="crs"/>
    <target type="siha"/>
    <target type="rac"/>
    <target type="sidb"/>
  </entity>
  <entity location="$acfs">
    <target type="crs"/>
    <target type="siha"/>
  </entity>
  <automation oplan-version="12.2.0.1.0"/>
</bundle>
EOF

for op in apply rollback; do
  cat > "$patch/automation/${op}_automation.xml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<automation operation="$op" strategy="dcli" deployment-type="in-place" deployment-sub-type="rolling-upgrade" bundle-file="messages.properties">
  <patching-phase phase-type="$op" service-status="down">
    <opatch-action type="napply" acts-on="OracleHome">
      <readme><title property-key="GI_RU_${op}_title">Patch the Oracle home</title></readme>
    </opatch-action>
  </patching-phase>
</automation>
EOF
done
cat > "$patch/automation/messages.properties" <<EOF
GI_RU_apply_title=Apply the Grid Infrastructure release update $id to the Oracle home
GI_RU_rollback_title=Roll back the Grid Infrastructure release update $id from the Oracle home
EOF

# subpatch <id> <unique id> <description> <sql true|false> <target types...>
subpatch() {
  local sid="$1" upi="$2" desc="$3" sql="$4"
  shift 4
  mkdir -p "$patch/$sid/etc/config"
  {
    echo '<?xml version="1.0" encoding="UTF-8"?>'
    echo '<oneoff_inventory>'
    echo "  <patch_id number=\"$sid\"/>"
    echo "  <unique_patch_id>$upi</unique_patch_id>"
    echo "  <patch_description>$desc</patch_description>"
    echo '  <minimum_opatch_version>12.2.0.1.37</minimum_opatch_version>'
    echo '  <online_rac_installable>true</online_rac_installable>'
    echo '  <instance_shutdown>true</instance_shutdown>'
    echo "  <sql_patch>$sql</sql_patch>"
    echo '  <sql_patch_database_startup_mode>normal</sql_patch_database_startup_mode>'
    echo '  <os_platforms>'
    echo '    <platform name="Linux x86-64" id="226"/>'
    echo '  </os_platforms>'
    local t
    for t in "$@"; do
      echo "  <target type=\"$t\"/>"
    done
    echo '</oneoff_inventory>'
  } > "$patch/$sid/etc/config/inventory.xml"
  cat > "$patch/$sid/etc/config/actions.xml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<oneoff_actions>
  <oracle.rdbms version="12.2.0.1.0" opt_req="O"/>
</oneoff_actions>
EOF
}

subpatch "$dbru" "$((id + 90000001))" "Database Release Update $id" true crs siha rac sidb
cat > "$patch/$dbru/patchmd.xml" <<'EOF'
<?xml version="1.0" encoding="UTF-8"?>
<patchmd>
  <apply>
    <sqlplus_command>$ORACLE_HOME/rdbms/admin/catbundle.sql psu apply</sqlplus_command>
  </apply>
  <rollback>
    <sqlplus_command>$ORACLE_HOME/rdbms/admin/catbundle.sql psu rollback</sqlplus_command>
  </rollback>
</patchmd>
EOF
subpatch "$ocw" "$((id + 90000002))" "OCW Release Update $id" false crs siha rac sidb
subpatch "$acfs" "$((id + 90000003))" "ACFS Release Update $id" false crs siha

echo "Stand-in patch $id in $patch (sub-patches $dbru $ocw $acfs)"
