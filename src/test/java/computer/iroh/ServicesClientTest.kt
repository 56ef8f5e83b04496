/*
 * Checks the services client against one endpoint: naming, ping, metrics push and network
 * diagnostics. It also checks that a blank secret or a shut-down endpoint makes calls throw
 * IrohException.
 */
package computer.iroh

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ServicesClientTest {
    @Test
    fun talkToTheService() = test {
        val endpoint = Endpoint.bind(EndpointOptions())
        val client = ServicesClient.create(endpoint, ServicesOptions("secret"))
        assertNull(client.name())
        client.setName("node-1")
        assertEquals("node-1", client.name())
        client.ping()
        client.pushMetrics()
        // Each diagnostics call with true gets a new report id, while a call with false returns a
        // summary with null in place of the id.
        val sent = client.submitNetworkDiagnostics(true)
        assertEquals(endpoint.addr(), sent.addr)
        assertNotEquals(sent.reportId, client.submitNetworkDiagnostics(true).reportId)
        assertEquals(DiagnosticsSummary(endpoint.addr(), null), client.submitNetworkDiagnostics(false))
    }

    @Test
    fun blankSecretAndShutDownEndpointFail() = test {
        val endpoint = Endpoint.bind(EndpointOptions())
        fails<IrohException> { ServicesClient.create(endpoint, ServicesOptions(" ")) }
        val client = ServicesClient.create(endpoint, ServicesOptions("secret"))
        endpoint.shutdown()
        fails<IrohException> { client.ping() }
        fails<IrohException> { ServicesClient.create(endpoint, ServicesOptions("secret")) }
    }
}
