/* Part of the stand-in server (see StubServer): air-conditioner command endpoint (job A1). */
package stub.server;

class AirApi {

    static void register(StubServer server) {
    }
}
