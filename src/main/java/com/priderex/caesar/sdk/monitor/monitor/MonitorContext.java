package com.priderex.caesar.sdk.monitor.monitor;

public class MonitorContext {
}
