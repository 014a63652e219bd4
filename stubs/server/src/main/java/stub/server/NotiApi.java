/* Part of the stand-in server (see StubServer): notification endpoints (jobs N1-N4). */
package stub.server;

class NotiApi {

    static void register(StubServer server) {
    }
}
