/*
 * Mutable holder of two public string fields, both starting empty rather than null.
 */
package com.lanvebex.RepairTool;

public class ReferenceData {
    public String PID = "";
    public String VID = "";
}
