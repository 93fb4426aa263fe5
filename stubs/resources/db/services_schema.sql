-- Stand-in of the host platform for building and running the permission cache library; not the platform itself.
-- Tables and columns that only the platform services' stand-ins use; run after platform_schema.sql.

-- the org tree of each view: parent org (0 for a root)
ALTER TABLE IF EXISTS t_org_structure ADD COLUMN IF NOT EXISTS fparentid BIGINT DEFAULT 0;
-- '1' when the user is in charge of the org of the position
ALTER TABLE IF EXISTS t_sec_userposition ADD COLUMN IF NOT EXISTS fisincharge CHAR(1) DEFAULT '0';
-- SHA-256 hex digest of the user's password
ALTER TABLE IF EXISTS t_sec_user ADD COLUMN IF NOT EXISTS fpassword VARCHAR(64);

CREATE TABLE IF NOT EXISTS t_log_operation (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    forgid BIGINT,
    fclienttype VARCHAR(50),
    fclientip VARCHAR(100),
    fbizappid VARCHAR(36),
    fbizobjid VARCHAR(100),
    fopkey VARCHAR(100),
    fopname VARCHAR(255),
    fopdescription VARCHAR(4000),
    foptime TIMESTAMP,
    fstatus VARCHAR(10),
    fkeyword VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_cr_counter (
    fentity VARCHAR(100) NOT NULL,
    forgid VARCHAR(36) NOT NULL,
    fvalue BIGINT NOT NULL,
    PRIMARY KEY (fentity, forgid)
);

CREATE TABLE IF NOT EXISTS t_sec_userconfig (
    fuserid BIGINT NOT NULL,
    fkey VARCHAR(100) NOT NULL,
    fsetting VARCHAR(4000),
    PRIMARY KEY (fuserid, fkey)
);

-- ftype 'app' / 'cloud' / 'form': fvalue is an app id, cloud id or form number;
-- ftype 'field': fvalue is a field key hidden on form fformid
CREATE TABLE IF NOT EXISTS t_prd_blacklist (
    ftype VARCHAR(10) NOT NULL,
    fvalue VARCHAR(100) NOT NULL,
    fformid VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_smc_disabledapp (
    fappid VARCHAR(36) PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS t_smc_disabledcloud (
    fcloudid VARCHAR(36) PRIMARY KEY
);
