package live.feed

import org.json.JSONObject

/** The room's ticket show status (0 = no ticket show), under the key toMap writes back. */
fun parseTicketShowStatus(item: JSONObject): Int = item.optInt("ticket_show_status", 0)
