# @test
# @run shell/fail FailZero.sh
exit 0
