// Stand-in for the eMatrix host's part of "execute program NAME -method METHOD ARGS": loads the data
// file into the host API stand-in, constructs NAME_mxJPO with (Context, String[]), calls METHOD with
// (Context, String[]) and exits with the int it returns.
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import matrix.db.Context;

public class ExecuteProgram {
    public static void main(String[] args) throws Exception {
        if (args.length < 4 || !args[2].equals("-method")) {
            System.err.println("usage: ExecuteProgram DATA_FILE NAME -method METHOD [ARGS...]");
            System.exit(2);
        }
        Context context = new Context(Files.readString(Path.of(args[0])));
        String[] programArgs = Arrays.copyOfRange(args, 4, args.length);
        Class<?> program = Class.forName(args[1] + "_mxJPO");
        Constructor<?> constructor = program.getConstructor(Context.class, String[].class);
        Method method = program.getMethod(args[3], Context.class, String[].class);
        Object status = method.invoke(constructor.newInstance(context, programArgs), context, programArgs);
        System.exit((Integer) status);
    }
}
