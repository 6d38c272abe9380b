/*
 * Declares getters for one request spec per operation, one query spec per SQL-style action, a
 * result sink and a handle; D appears in no member.
 */
package unnamed;

public interface Requests<D> {
    RequestSpec<?> openRequest();

    RequestSpec<?> readRequest();

    RequestSpec<?> writeRequest();

    RequestSpec<?> updateRequest();

    RequestSpec<?> deleteRequest();

    RequestSpec<?> listRequest();

    RequestSpec<?> countRequest();

    RequestSpec<?> syncRequest();

    ResultSink sink();

    QuerySpec<?> selectQuery();

    QuerySpec<?> insertQuery();

    QuerySpec<?> updateQuery();

    QuerySpec<?> deleteQuery();

    QuerySpec<?> countQuery();

    RequestHandle handle();
}
