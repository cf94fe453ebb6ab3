// Stand-in for Room's RxJava 2 support (androidx.room:room-rxjava2; no version that fits the
// committed Room 2.4.2 code is served): the error a Single query gives when no row matched.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {

    public EmptyResultSetException(String message) {
        super(message);
    }
}
