/** Small stand-in for Berkeley DB Java Edition, written for this project (only the members the code uses). */
package com.sleepycat.je;

public class TransactionConfig
{
}
