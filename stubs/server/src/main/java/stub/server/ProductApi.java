/* Part of the stand-in server (see StubServer): serial, warranty, error-code and article endpoints (jobs W1-W4). */
package stub.server;

class ProductApi {

    static void register(StubServer server) {
    }
}
