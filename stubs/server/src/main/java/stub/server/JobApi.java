/* Part of the stand-in server (see StubServer): main tab, job lists, job detail and work endpoints (jobs M1-M7, J1-J6). */
package stub.server;

class JobApi {

    static void register(StubServer server) {
    }
}
