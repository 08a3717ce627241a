-- Session log of the service's threads (ManageableThread.logStart, logDetail, logComplete).
-- The shipped H2 connection runs this script when it connects (INIT in its Url).
CREATE SEQUENCE IF NOT EXISTS THREAD_LOG_SEQ;
CREATE TABLE IF NOT EXISTS THREAD_LOG (
    LOG_ID          NUMBER(20) PRIMARY KEY,
    THREAD_ID       VARCHAR2(50),
    FILE_NAME       VARCHAR2(512),
    IP_ADDRESS      VARCHAR2(50),
    START_TIME      DATE,
    END_TIME        DATE,
    TOTAL_RECORD    NUMBER(20),
    SUCCESS_RECORD  NUMBER(20),
    ERROR_RECORD    NUMBER(20),
    STATUS          VARCHAR2(1)
);
CREATE TABLE IF NOT EXISTS THREAD_LOG_DETAIL (
    LOG_ID          NUMBER(20),
    LOG_TIME        DATE,
    DESCRIPTION     VARCHAR2(4000),
    RECORD_NO       VARCHAR2(4000),
    RECORD_CONTENT  VARCHAR2(4000)
);
