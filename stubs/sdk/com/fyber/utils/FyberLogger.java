// Stand-in for the Fyber SDK's FyberLogger: the SDK's own logging switch (the stand-in logs nothing).
package com.fyber.utils;

public class FyberLogger {
    public static void enableLogging(boolean enabled) {
    }
}
