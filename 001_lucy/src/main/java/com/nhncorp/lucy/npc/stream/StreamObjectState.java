/*
 * Defines the lifecycle of a streamed map or list as a fixed transition table. Each constant's
 * changeState returns the requested state when that move is allowed and throws
 * IllegalStateException otherwise. Callers store the returned value as the new state, so a refused
 * move leaves their state untouched. ERROR only leads to itself, and no state leads back to NONE
 * or START.
 */
package com.nhncorp.lucy.npc.stream;

/**
 * Stream Map, List의 상태값을 저장한다.
 * Map, List의 읽기 시작부터 모든 데이터를 다 읽은 상태까지의 각 단계와 단계를 변경하는 규칙을 정의한다.
 * 
 * ObjectState의 단계는 다음과 같다.
 * NONE -> START -> [READ_MESSAGE <-> READ_MESSAGE] -> FINISH -> [ERROR | CLOSE]
 *
 */
enum StreamObjectState {
    /**
     * NONE only leaves for START; even NONE to NONE throws.
     */
    NONE {
        @Override
        StreamObjectState changeState(StreamObjectState nextState) {
            StreamObjectState result;
            if (nextState == StreamObjectState.START) {
                result = StreamObjectState.START;
            } else {
                throw new IllegalStateException(makeErrorMessage(this, nextState));
            }
            return result;
        }
    },
    /**
     * START may skip READ_MESSAGE and go straight to FINISH, which is how an empty structure ends.
     */
    START {
        @Override
        StreamObjectState changeState(StreamObjectState nextState) {
            StreamObjectState result;
            if (nextState == StreamObjectState.READ_MESSAGE) {
                result = StreamObjectState.READ_MESSAGE;
            } else if (nextState == StreamObjectState.FINISH) {
                result = StreamObjectState.FINISH;
            } else if (nextState == StreamObjectState.ERROR) {
                result = StreamObjectState.ERROR;
            } else {
                throw new IllegalStateException(makeErrorMessage(this, nextState));
            }
            return result;
        }
    },
    /**
     * READ_MESSAGE may repeat itself while elements are read, and ends in FINISH or ERROR.
     */
    READ_MESSAGE {
        @Override
        StreamObjectState changeState(StreamObjectState nextState) {
            StreamObjectState result;
            if (nextState == StreamObjectState.READ_MESSAGE) {
                result = StreamObjectState.READ_MESSAGE;
            } else if (nextState == StreamObjectState.FINISH) {
                result = StreamObjectState.FINISH;
            } else if (nextState == StreamObjectState.ERROR) {
                result = StreamObjectState.ERROR;
            } else {
                throw new IllegalStateException(makeErrorMessage(this, nextState));
            }
            return result;
        }
    },
    /**
     * FINISH accepts itself, so finishing twice is allowed, but it cannot go back to READ_MESSAGE.
     */
    FINISH {
        @Override
        StreamObjectState changeState(StreamObjectState nextState) {
            StreamObjectState result;
            if (nextState == StreamObjectState.FINISH) {
                result = StreamObjectState.FINISH;
            } else if (nextState == StreamObjectState.ERROR) {
                result = StreamObjectState.ERROR;
            } else if (nextState == StreamObjectState.CLOSE) {
                result = StreamObjectState.CLOSE;
            } else {
                throw new IllegalStateException(makeErrorMessage(this, nextState));
            }
            return result;
        }
    },
    /**
     * CLOSE is reached only from FINISH or itself and may still move to ERROR.
     */
    CLOSE {
        @Override
        StreamObjectState changeState(StreamObjectState nextState) {
            StreamObjectState result;
            if (nextState == StreamObjectState.CLOSE) {
                result = StreamObjectState.CLOSE;
            } else if (nextState == StreamObjectState.ERROR) {
                result = StreamObjectState.ERROR;
            } else {
                throw new IllegalStateException(makeErrorMessage(this, nextState));
            }
            return result;
        }
    },

    /**
     * Terminal: only ERROR to ERROR is accepted.
     */
    ERROR {
        @Override
        StreamObjectState changeState(StreamObjectState nextState) {
            StreamObjectState result;
            if (nextState == StreamObjectState.ERROR) {
                result = StreamObjectState.ERROR;
            } else {
                throw new IllegalStateException(makeErrorMessage(this, nextState));
            }
            return result;
        }
    };

    abstract StreamObjectState changeState(StreamObjectState nextState);

    /**
     * Builds, for example, "Invalid change ObjectReaderState(current:NONE after:FINISH)" from the
     * constant names.
     */
    public String makeErrorMessage(StreamObjectState thisState, StreamObjectState nextState) {
        return new StringBuilder().append("Invalid change ObjectReaderState(current:")
                                  .append(thisState)
                                  .append(" after:")
                                  .append(nextState)
                                  .append(")")
                                  .toString();
    }
}
