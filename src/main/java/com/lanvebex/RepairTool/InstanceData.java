/*
 * Mutable holder of four public string fields; all start empty except ident, which starts null.
 */
package com.lanvebex.RepairTool;

public class InstanceData {
    public String PID = "";
    public String LID = "";
    public String ident = null;
    public String NewLID = "";
}
