/* Part of the stand-in server (see StubServer): login and account endpoints (jobs L1-L8). */
package stub.server;

class AccountApi {

    static void register(StubServer server) {
    }
}
