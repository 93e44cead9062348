package com.nhncorp.lucy.bloc.annotation;

/**
 * 중첩된 명세의 표현 타입을 나타냄.
 */
@Deprecated
public enum BRANCH {
    LIST {
        @Override
        public boolean updatableTo(BRANCH target) {
            return target == ARRAY || target == BEANS;
        }
    },
    MAP {
        @Override
        public boolean updatableTo(BRANCH target) {
            return target == BEANS;
        }
    },
    ARRAY {
        @Override
        public boolean updatableTo(BRANCH target) {
            return false;
        }
    },
    BEANS {
        @Override
        public boolean updatableTo(BRANCH target) {
            return false;
        }
    },
    BASE {
        @Override
        public boolean updatableTo(BRANCH target) {
            return false;
        }
    },
    PREVENTED {
        @Override
        public boolean updatableTo(BRANCH target) {
            return false;
        }
    },
    NONE;

    /**
     * 지정한 타입으로 덮어쓸 수 있는지 검사
     * 
     * @param target
     *            덮어쓸 타입 여부
     * @return 덮어쓸 수 있는지 여부
     */
    public boolean updatableTo(BRANCH target) {
        // Only NONE keeps this default, so NONE may become any type but itself. LIST widens only
        // to ARRAY or BEANS, MAP only to BEANS, and the rest never change.
        return target != this && target != BRANCH.NONE;
    }
}
