# Answers Tonga -simple: KEYWORDS for the filter, and the ini it runs.
component_initialize () {
  KEYWORDS='!slow'
}
create_tonga_ini () {
  cat > "$1" <<INI
TESTBASE=$TESTBASE
TESTLIST=$TESTLIST
JAVA_HOME=$TEST_JAVA_HOME
JAVA_OPTS="$VM_OPTS"
INI
}
