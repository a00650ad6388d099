/*
 * Holds one log line split into time, topics and message.
 */
package com.cms.nettik

data class LogEntry(val time: String, val topics: String, val message: String)
