-- Analytics storage schema (see AnalyticsSchema). Column names are quoted: queries name them in mixed case.
-- Objects; every property that is not a column here is a row of ANS_OBJ_STORAGE_PROPS.
CREATE TABLE ANS_OBJ_STORAGE (
    "id" VARCHAR NOT NULL PRIMARY KEY,
    "type" VARCHAR DEFAULT '',
    "owner" VARCHAR DEFAULT '',
    "data" CLOB DEFAULT '',
    "deleteId" VARCHAR DEFAULT '',
    "dataVersion" VARCHAR DEFAULT '',
    "baseDataVersion" VARCHAR DEFAULT ''
);
CREATE INDEX ANS_OBJ_STORAGE_TYPE ON ANS_OBJ_STORAGE ("type");

CREATE TABLE ANS_OBJ_STORAGE_PROPS (
    "id" VARCHAR NOT NULL,
    "prop" VARCHAR NOT NULL,
    "value" CLOB
);
CREATE INDEX ANS_OBJ_STORAGE_PROPS_ID ON ANS_OBJ_STORAGE_PROPS ("id", "prop");

-- status: 0 live, 1 removed, -1 unmarked during GC; linkType: 0 forward, 1 reverse.
CREATE TABLE ANS_LINKS (
    "fromId" VARCHAR NOT NULL,
    "toId" VARCHAR NOT NULL,
    "status" INT DEFAULT 0 NOT NULL,
    "linkType" INT DEFAULT 0 NOT NULL,
    "deleteId" VARCHAR DEFAULT ''
);
CREATE INDEX ANS_LINKS_FROM ON ANS_LINKS ("fromId");
CREATE INDEX ANS_LINKS_TO ON ANS_LINKS ("toId");

-- rightType: 0 read, 1 write (AccessType).
CREATE TABLE ANS_OBJ_RIGHTS (
    "objId" VARCHAR NOT NULL,
    "rightType" INT NOT NULL,
    "allowedId" VARCHAR NOT NULL
);
CREATE INDEX ANS_OBJ_RIGHTS_OBJ ON ANS_OBJ_RIGHTS ("objId");
