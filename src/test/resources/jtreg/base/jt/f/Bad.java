/*
 * @test
 * @compile/fail Bad.java
 */
public class Bad {
    int x = "not an int";
}
