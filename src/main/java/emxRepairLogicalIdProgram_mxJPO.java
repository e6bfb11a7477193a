import com.lanvebex.RepairTool.RepairManager;

import java.util.HashMap;

import matrix.db.Context;

public class emxRepairLogicalIdProgram_mxJPO {
    /**
     * Constructor.
     *
     * @param context the eMatrix <code>Context</code> object
     * @param args holds no arguments
     * @throws Exception if operation fails
     */
    public emxRepairLogicalIdProgram_mxJPO(Context context, String[] args) throws Exception {
    }

    /**
     * main process.
     *
     * @param context The ematrix context with which to execute options
     * @param args all of the options for the program
     * @return an int value 0 if program succeeds, 1 if program fails
     * @throws Throwable for any unexpected error
     */
    public int mxMain(Context context, String[] args) throws Throwable {
        int status = 0;

        try {
            // A transaction already open on the context is rejected before any argument is parsed,
            // so nothing is repaired and 1 is returned.
            if(context.isTransactionActive()) {
                throw new Exception("emxRepairLogicalIdProgram_mxJPO: TRANSACTION MUST NOT BE ALREADY STARTED!! ");
            }

            HashMap<String, String> argsMap = parseArguments(args);
            new RepairManager(context, argsMap).runRepair();

        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        return status;
    }

    /**
     * parse the arguments from the command line.
     * A trailing carriage return on the last argument is stripped.
     *
     * @param args all the arguments from the command line
     * @return a String Map containing all the options and their values
     * @throws Exception if an option is unknown or an option value is missing
     */
    private static HashMap<String, String> parseArguments(String[] args) throws Exception {
        String lReturnValue;
        HashMap<String, String> paramsMap = new HashMap<String, String>(6);

        int argLength = args.length;
        int lastArgIndex = argLength - 1;

        String directory = "";
        String project = "";
        String table = "";
        String errMessage = "";

        for(int i = 0; i < argLength; i++) {
            String key;
            String argument = args[i];
            // Only the last argument can carry a trailing carriage return. Just the first "\r" is
            // removed.
            if (i == lastArgIndex) {
                argument = argument.replaceFirst("\r", "");
            }

            if (argument.equalsIgnoreCase("-dir")) {
                key = "dir";

                ++i;
                // A value must follow the option and must not begin with '-'. Otherwise parsing
                // stops and the error is thrown after the loop.
                if (i < argLength && args[i].charAt(0) != '-') {
                    lReturnValue = args[i];
                } else {
                    errMessage = "Must enter a valid value for files directory.";
                    break;
                }
            } else if (argument.equalsIgnoreCase("-project")) {
                key = "project";

                ++i;
                if (i < argLength && args[i].charAt(0) != '-') {
                    lReturnValue = args[i];
                } else {
                    errMessage = "Must enter a valid value for project.";
                    break;
                }
            } else if (argument.equalsIgnoreCase("-table")) {
                key = "table";

                ++i;
                if (i < argLength && args[i].charAt(0) != '-') {
                    lReturnValue = args[i];
                } else {
                    errMessage = "Must enter a valid value for the element table.";
                    break;
                }
            } else if (argument.equalsIgnoreCase("-claas")) {
                key = "claas";
                lReturnValue = "true";
            } else if (argument.equalsIgnoreCase("-verbose")) {
                key = "verbose";
                lReturnValue = "true";
            } else {
                // Unknown options throw at once, and the message quotes the raw argument.
                throw new Exception("Unknown argument option: " + args[i]);
            }

            // Needed when the option's value was the last argument, because the strip above only
            // touched the option itself.
            if (i == lastArgIndex) {
                lReturnValue = lReturnValue.replaceFirst("\r", "");
            }
            // A repeated option overwrites its earlier value. No arguments yields an empty map.
            paramsMap.put(key, lReturnValue);
        }
        if (!errMessage.isEmpty()) {
            throw new Exception(errMessage);
        }
        return paramsMap;
    }
}
