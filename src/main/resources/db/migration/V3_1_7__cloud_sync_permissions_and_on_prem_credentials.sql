-- The cloud-sync rights that CloudSyncResource checks (cloudsync:login and cloudsync:signup, for the
-- caller's tenant) and no role had: cloud sync acts on working environments, so each role that acts
-- on working environments gets it (V2_1 says which).
-- On-premises working environments are deleted after their cluster credentials
-- (OnPremWorkingEnvironmentOperations.remove), so the environment's reference to the credentials
-- is cleared when they go instead of refusing the deletion.

INSERT INTO permission (public_id, action) VALUES ('Permission-42', 'cloudsync:*');

INSERT INTO role_permission (role_id, permission_id)
  SELECT r.id, p.id FROM role r CROSS JOIN permission p
  WHERE r.public_id IN ('Role-1', 'Role-2', 'Role-3') AND p.public_id = 'Permission-42';

ALTER TABLE on_prem_working_environment DROP FOREIGN KEY fk_on_prem_working_environment_credentials;
ALTER TABLE on_prem_working_environment ADD CONSTRAINT fk_on_prem_working_environment_credentials
  FOREIGN KEY (cluster_credentials_id) REFERENCES cluster_credentials (id) ON DELETE SET NULL;
