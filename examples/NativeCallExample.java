import com.jniwrapper.Instruction;
import com.jniwrapper.Library;
import com.jniwrapper.NativeString;

/**
 * Calls two C functions of libc through com.jniwrapper: getpid() and strlen() of a text.
 *
 * Run from the project root after "mvn -B package -DskipTests" (single-file launch):
 * java -cp "target/classes:$HOME/.m2/repository/org/slf4j/slf4j-api/2.0.17/slf4j-api-2.0.17.jar" examples/NativeCallExample.java "some text"
 */
public class NativeCallExample {
    public static void main(String[] args) {
        String text = args.length > 0 ? args[0] : "hello";
        Library libc = new Library("libc.so.6");

        // The call writes getpid's C return value into pid, which getHandle() reads back below.
        Instruction pid = new Instruction();
        libc.getFunction("getpid").invoke(pid);

        Instruction length = new Instruction();
        // length receives strlen's count of bytes up to the terminating zero, which need not equal
        // text.length().
        libc.getFunction("strlen").invoke(length, new NativeString(text));

        // Both numbers should agree, since libc is called inside the JVM's own process.
        System.out.println("getpid() = " + pid.getHandle() + " (JVM pid " + ProcessHandle.current().pid() + ")");
        System.out.println("strlen(\"" + text + "\") = " + length.getHandle());
    }
}
