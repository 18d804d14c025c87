/*
 * @test
 * @compile/fail CompileFail.java
 * @run shell Ok.sh
 */
public class CompileFail {
    int x = "not an int";
}
