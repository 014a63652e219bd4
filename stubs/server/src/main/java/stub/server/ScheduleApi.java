/* Part of the stand-in server (see StubServer): schedule and job-offer endpoints of the older form API (jobs S1-S6). */
package stub.server;

class ScheduleApi {

    static void register(StubServer server) {
    }
}
