/*
 * Plugs the Wildfire REST API and its static web front end into the Corda web server. The server
 * builds WildfireAPI from the node's RPC proxy and serves one classpath folder under several route
 * prefixes.
 */
package com.brimetec.plugin

import com.fasterxml.jackson.databind.ObjectMapper
import com.brimetec.api.WildfireAPI
import net.corda.core.messaging.CordaRPCOps
import net.corda.webserver.services.WebServerPluginRegistry
import java.util.function.Function

class WildfirePlugin : WebServerPluginRegistry {
    /**
     * The constructor reference lets the web server pass its CordaRPCOps in when it instantiates
     * WildfireAPI.
     */
    override val webApis: List<Function<CordaRPCOps, out Any>> = listOf(Function(::WildfireAPI))
    /**
     * Every prefix maps to the same "wildfire" folder, so each client-side route serves the same
     * bundle. If that resource is absent, getResource returns null and building the map throws.
     */
    override val staticServeDirs = mapOf(
            "" to javaClass.classLoader.getResource("wildfire").toExternalForm(),
            "login" to javaClass.classLoader.getResource("wildfire").toExternalForm(),
            "dashboard" to javaClass.classLoader.getResource("wildfire").toExternalForm(),
            "dashboard/pledge" to javaClass.classLoader.getResource("wildfire").toExternalForm(),
            "dashboard/transfer" to javaClass.classLoader.getResource("wildfire").toExternalForm(),
            "dashboard/trade" to javaClass.classLoader.getResource("wildfire").toExternalForm(),
            "dashboard/redeem" to javaClass.classLoader.getResource("wildfire").toExternalForm(),
            "central" to javaClass.classLoader.getResource("wildfire").toExternalForm()
    )

    /**
     * This only delegates to the default, so JSON uses the standard mapper.
     */
    override fun customizeJSONSerialization(om: ObjectMapper) {
        super.customizeJSONSerialization(om)
    }
}
