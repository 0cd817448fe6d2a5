CREATE TABLE IF NOT EXISTS ddm_data_set (
    code VARCHAR(255) PRIMARY KEY,
    version BIGINT NOT NULL,
    data TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS ddm_data_set_file (
    code VARCHAR(255) PRIMARY KEY,
    filename VARCHAR(1024),
    content_type VARCHAR(255),
    content BYTEA NOT NULL
);

CREATE TABLE IF NOT EXISTS ddm_data_set_snapshot (
    id BIGSERIAL PRIMARY KEY,
    code VARCHAR(255) NOT NULL,
    last_updated TIMESTAMP WITH TIME ZONE,
    data TEXT NOT NULL
);

CREATE INDEX IF NOT EXISTS ddm_data_set_snapshot_code ON ddm_data_set_snapshot (code);
