/* Part of the stand-in server (see StubServer): older form API of the club home, rewards and profile (jobs C1-C9). */
package stub.server;

class ClubApi {

    static void register(StubServer server) {
    }
}
