-- The oncloud schema: the tables of the JPA entities (named in snake case, as
-- common.db.SnakeCaseNamingStrategy names them), the tables the Slick DAOs map (service_registry,
-- active_directories, audit_group, audit_group_record) and the legacy key/value table config,
-- which migration 3.1.6 moves into app.conf and drops. Every row has an auto-increment id and a
-- unique public id.

CREATE TABLE tenant (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  name VARCHAR(255),
  description VARCHAR(1024),
  cost_center VARCHAR(255),
  nss_username VARCHAR(255),
  nss_password TEXT,
  PRIMARY KEY (id),
  UNIQUE KEY uk_tenant_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE role (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  name VARCHAR(255) NOT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_role_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE permission (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  action VARCHAR(255) NOT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_permission_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE role_permission (
  role_id INT NOT NULL,
  permission_id INT NOT NULL,
  PRIMARY KEY (role_id, permission_id),
  CONSTRAINT fk_role_permission_role FOREIGN KEY (role_id) REFERENCES role (id) ON DELETE CASCADE,
  CONSTRAINT fk_role_permission_permission FOREIGN KEY (permission_id) REFERENCES permission (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  email VARCHAR(255),
  password VARCHAR(255),
  first_name VARCHAR(255),
  last_name VARCHAR(255),
  tenant_id INT,
  role_id INT,
  provider_keys TEXT,
  s3_bucket VARCHAR(255),
  PRIMARY KEY (id),
  UNIQUE KEY uk_user_public_id (public_id),
  KEY ix_user_email (email),
  CONSTRAINT fk_user_tenant FOREIGN KEY (tenant_id) REFERENCES tenant (id),
  CONSTRAINT fk_user_role FOREIGN KEY (role_id) REFERENCES role (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE user_working_environment (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  working_environment_public_id VARCHAR(255) NOT NULL,
  working_environment_type VARCHAR(32),
  user_id INT,
  PRIMARY KEY (id),
  UNIQUE KEY uk_user_working_environment_public_id (public_id),
  KEY ix_user_working_environment_we (working_environment_public_id),
  CONSTRAINT fk_user_working_environment_user FOREIGN KEY (user_id) REFERENCES user (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE cluster_credentials (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  user_name VARCHAR(255),
  password TEXT,
  PRIMARY KEY (id),
  UNIQUE KEY uk_cluster_credentials_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE vsa_working_environment (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  name VARCHAR(255),
  vpc_id VARCHAR(255),
  region VARCHAR(255),
  tenant_id INT,
  creator_user_id INT,
  cluster_address VARCHAR(255),
  cluster_credentials_id INT,
  cluster_uuid VARCHAR(255),
  stack_id VARCHAR(1024),
  vsa_type VARCHAR(32),
  schedules_json TEXT,
  failed_to_create BOOLEAN NOT NULL DEFAULT FALSE,
  PRIMARY KEY (id),
  UNIQUE KEY uk_vsa_working_environment_public_id (public_id),
  KEY ix_vsa_working_environment_name (name),
  CONSTRAINT fk_vsa_working_environment_tenant FOREIGN KEY (tenant_id) REFERENCES tenant (id),
  CONSTRAINT fk_vsa_working_environment_creator FOREIGN KEY (creator_user_id) REFERENCES user (id),
  CONSTRAINT fk_vsa_working_environment_credentials FOREIGN KEY (cluster_credentials_id) REFERENCES cluster_credentials (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE on_prem_working_environment (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  name VARCHAR(255),
  description VARCHAR(1024),
  cluster_serial_number VARCHAR(255),
  cluster_address VARCHAR(255),
  cluster_name VARCHAR(255),
  discover_user_id INT,
  cluster_credentials_id INT,
  tenant_id INT,
  location VARCHAR(64),
  cluster_uuid VARCHAR(255),
  cloudsync_region VARCHAR(255),
  PRIMARY KEY (id),
  UNIQUE KEY uk_on_prem_working_environment_public_id (public_id),
  CONSTRAINT fk_on_prem_working_environment_user FOREIGN KEY (discover_user_id) REFERENCES user (id),
  CONSTRAINT fk_on_prem_working_environment_credentials FOREIGN KEY (cluster_credentials_id) REFERENCES cluster_credentials (id),
  CONSTRAINT fk_on_prem_working_environment_tenant FOREIGN KEY (tenant_id) REFERENCES tenant (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE fas_connection (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_fas_connection_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE fas_working_environment (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  name VARCHAR(255),
  region VARCHAR(255),
  vpc_id VARCHAR(255),
  subnet_id VARCHAR(255),
  description VARCHAR(1024),
  vlan_number INT NOT NULL DEFAULT 0,
  cidr_block VARCHAR(64),
  tenant_id INT,
  fas_connection_id INT,
  creator_user INT,
  PRIMARY KEY (id),
  UNIQUE KEY uk_fas_working_environment_public_id (public_id),
  CONSTRAINT fk_fas_working_environment_tenant FOREIGN KEY (tenant_id) REFERENCES tenant (id),
  CONSTRAINT fk_fas_working_environment_connection FOREIGN KEY (fas_connection_id) REFERENCES fas_connection (id),
  CONSTRAINT fk_fas_working_environment_creator FOREIGN KEY (creator_user) REFERENCES user (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE certification_info (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  public_key TEXT,
  private_key TEXT,
  csr TEXT,
  certificate TEXT,
  active BOOLEAN NOT NULL DEFAULT FALSE,
  PRIMARY KEY (id),
  UNIQUE KEY uk_certification_info_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE key_manager (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  name VARCHAR(255),
  address VARCHAR(255),
  username_field VARCHAR(255),
  username_value VARCHAR(255),
  PRIMARY KEY (id),
  UNIQUE KEY uk_key_manager_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE key_manager_ca_certificate (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  certificate TEXT,
  PRIMARY KEY (id),
  UNIQUE KEY uk_key_manager_ca_certificate_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE extension (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  name VARCHAR(255),
  url VARCHAR(2048),
  description VARCHAR(1024),
  PRIMARY KEY (id),
  UNIQUE KEY uk_extension_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE cost (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_cost_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE monthly_cost_retrieval (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_monthly_cost_retrieval_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE config (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  config_key VARCHAR(255) NOT NULL,
  config_value VARCHAR(4000),
  PRIMARY KEY (id),
  UNIQUE KEY uk_config_public_id (public_id),
  UNIQUE KEY uk_config_config_key (config_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE audit_group (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  request_id VARCHAR(255) NOT NULL,
  start_date BIGINT NOT NULL,
  end_date BIGINT,
  action_name VARCHAR(1024) NOT NULL,
  status VARCHAR(64),
  user_name VARCHAR(255),
  user_id VARCHAR(255),
  tenant_name VARCHAR(255),
  tenant_id VARCHAR(255),
  working_environment_name VARCHAR(255),
  working_environment_id VARCHAR(255),
  action_parameters TEXT,
  error_message TEXT,
  request_uri VARCHAR(2048),
  version VARCHAR(64) NOT NULL,
  parent_id INT,
  method_path VARCHAR(1024),
  PRIMARY KEY (id),
  UNIQUE KEY uk_audit_group_public_id (public_id),
  KEY ix_audit_group_request_id (request_id),
  KEY ix_audit_group_start_date (start_date),
  KEY ix_audit_group_working_environment_id (working_environment_id),
  CONSTRAINT fk_audit_group_parent FOREIGN KEY (parent_id) REFERENCES audit_group (id) ON DELETE SET NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE audit_group_record (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  audit_group_id INT,
  date BIGINT NOT NULL,
  action_name VARCHAR(1024) NOT NULL,
  status VARCHAR(64) NOT NULL,
  action_parameters TEXT,
  error_message TEXT,
  PRIMARY KEY (id),
  UNIQUE KEY uk_audit_group_record_public_id (public_id),
  CONSTRAINT fk_audit_group_record_group FOREIGN KEY (audit_group_id) REFERENCES audit_group (id) ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE service_registry (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  service_name VARCHAR(255) NOT NULL,
  ip VARCHAR(255) NOT NULL,
  port VARCHAR(16) NOT NULL,
  PRIMARY KEY (id),
  KEY ix_service_registry_service_name (service_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE active_directories (
  id INT NOT NULL AUTO_INCREMENT,
  public_id VARCHAR(255) NOT NULL,
  name VARCHAR(255) NOT NULL,
  host VARCHAR(255) NOT NULL,
  port INT NOT NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_active_directories_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
