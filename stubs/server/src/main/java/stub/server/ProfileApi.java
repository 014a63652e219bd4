/* Part of the stand-in server (see StubServer): profile endpoints (jobs P1-P5). */
package stub.server;

class ProfileApi {

    static void register(StubServer server) {
    }
}
