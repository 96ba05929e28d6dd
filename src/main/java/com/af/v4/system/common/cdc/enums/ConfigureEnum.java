/*
 * Holds the job's fixed run settings as enum constants: counts in NumEnum and millisecond
 * durations in TimeEnum, each read through its getter.
 */
package com.af.v4.system.common.cdc.enums;

/**
 * 任务运行配置
 */
public interface ConfigureEnum {

    // the Debezium source runs single
    enum NumEnum {
        PARALLELISM(1), RESTART_COUNT(5);

        private final int num;

        NumEnum(int num) {
            this.num = num;
        }

        public int getNum() {
            return num;
        }
    }

    // milliseconds
    enum TimeEnum {
        /**
         * 60000 ms is one minute between checkpoints, 600000 ms is ten minutes before a checkpoint
         * times out, and 10000 ms is ten seconds between restart attempts.
         */
        CHECKPOINT_INTERVAL(60000), CHECKPOINT_TIMEOUT(600000), ATTEMPT_TO_RESTART_DELAY(10000);

        private final long time;

        TimeEnum(long time) {
            this.time = time;
        }

        public long getTime() {
            return time;
        }
    }
}
