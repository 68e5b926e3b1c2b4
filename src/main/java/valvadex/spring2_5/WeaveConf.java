/*
 * Holds the switches for the Spring Boot instrumentation as static fields, loaded from Configure
 * when the class initializes and reloaded each time the registered ConfObserver callback runs, so
 * readers pick up changed settings without a restart.
 */
package valvadex.spring2_5;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    /**
     * Name of the request header that WebServerUtil reads a transaction id from.
     */
    public final static String wtp_tx_exchange = "wtp-tx-exchange";

    public static boolean debug_r2dbc_async_fail_trace_log = false;

    public static boolean springboot_undertow_enabled = true;
    public static boolean springboot_dispatcher_enabled = true;
    public static boolean springboot_reactor_handler_enabled = true;
    public static boolean springboot_header_exchange_enabled = true;

    public static boolean springboot_async_annotation_enabled = true;
    public static boolean trace_springboot_scheduled_enabled = false;
    public static boolean trace_mono_just_block_enabled = true;
    static {
        config();
        // Registered after the first load, so the fields hold configured values before any reload.
        ConfObserver.add("weaving@spring-2.5", new Runnable() {
            public void run() {
                config();
            }
        });
    }
    protected static void config() {
        Configure conf = Configure.getInstance();

        debug_r2dbc_async_fail_trace_log = conf.getBoolean("debug_r2dbc_async_fail_trace_log", false);

        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
        springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled", true);
        springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled", true);
        // Derived rather than configured: true when either the reactor handler or the Undertow
        // hooks are on, e.g. Undertow on and reactor handler off still enables it.
        springboot_header_exchange_enabled = springboot_reactor_handler_enabled || springboot_undertow_enabled;
        springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled", true);
        trace_springboot_scheduled_enabled=conf.getBoolean("trace_springboot_scheduled_enabled", false);
        trace_mono_just_block_enabled=conf.getBoolean("trace_mono_just_block_enabled", true);
    }
}
