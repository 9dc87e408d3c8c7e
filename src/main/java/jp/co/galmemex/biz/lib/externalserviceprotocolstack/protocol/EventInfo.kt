package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol

/**
 * An event for the host: its name and its arguments as JSON object text.
 */
class EventInfo(val name: String, val argsJson: String)
