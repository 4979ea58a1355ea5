package demo

class Hello {
    static String hello(String name) {
        return "你好, " + name
    }
}
