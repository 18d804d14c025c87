# @test
# @run shell/fail FailOk.sh
echo "failing in $TESTSRC"
exit 1
