public class Helper {
    static final String NAME = "helper";
}
