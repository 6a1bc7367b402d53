package ru.ralvitor.rtpcsc;

/**
 * This class represents success/failure result of some action; on success allows getting value, on
 * failure throws an Exception.
 * Result of blocking action execution.
 */
public class Result<Value> {
    // Either a Value on success or Exception on failure.
    private final Object mResult;

    private Result(Object value) {
        mResult = value;
    }

    /**
     * Method creates result of success.
     *
     * @param value Success value.
     * @return Result object.
     */
    public static <Value> Result<Value> success(Value value) {
        return new Result<>(value);
    }

    /**
     * Method creates result of failure.
     *
     * @param error Description of the error.
     * @return Result object.
     */
    public static <Value> Result<Value> failure(Exception error) {
        return new Result<>(error);
    }

    /**
     * Method returns value of a result in case of success or throws in case of failure.
     *
     * @return Returns value of a result in case of success.
     * @throws Exception returned as a failure result.
     */
    public Value getOrThrow() throws Exception {
        // A success value that is itself an Exception would be thrown here rather than returned,
        // so Value must not be an Exception type.
        if (mResult instanceof Exception) {
            throw (Exception) mResult;
        }
        //noinspection unchecked
        return (Value) mResult;
    }
}
