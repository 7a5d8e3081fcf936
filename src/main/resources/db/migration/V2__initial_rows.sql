-- The rows the code expects: the three roles it names ("Role-1" is the admin role setup gives the
-- first user), the permissions its resources require (granted to the admin role), and the user
-- scheduled tasks run as (RequestContext.headless looks it up by public id "system_sched"); that
-- user has no password, so nobody can log in as it.

INSERT INTO role (public_id, name) VALUES
  ('Role-1', 'Cloud Manager Admin'),
  ('Role-2', 'Tenant Admin'),
  ('Role-3', 'Working Environment Admin');

INSERT INTO permission (public_id, action) VALUES
  ('Permission-1', 'asup:*'),
  ('Permission-2', 'backup-restore:*'),
  ('Permission-3', 'config:get:simplicator'),
  ('Permission-4', 'config:set:simplicator'),
  ('Permission-5', 'configuration:*'),
  ('Permission-6', 'configuration:get'),
  ('Permission-7', 'encryption:add_key_manager_ca_certificate'),
  ('Permission-8', 'encryption:create_key_manager'),
  ('Permission-9', 'encryption:delete_key_manager'),
  ('Permission-10', 'encryption:delete_key_manager_ca_certificate'),
  ('Permission-11', 'encryption:generate_csr'),
  ('Permission-12', 'encryption:get_certificates'),
  ('Permission-13', 'encryption:get_csr'),
  ('Permission-14', 'encryption:get_key_manager'),
  ('Permission-15', 'encryption:save_certificates'),
  ('Permission-16', 'encryption:update_key_manager'),
  ('Permission-17', 'extension:create'),
  ('Permission-18', 'extension:delete'),
  ('Permission-19', 'extension:update'),
  ('Permission-20', 'key_store:delete_certificate'),
  ('Permission-21', 'key_store:generate'),
  ('Permission-22', 'key_store:get_certificate'),
  ('Permission-23', 'key_store:get_self_certificates'),
  ('Permission-24', 'key_store:import_certificate'),
  ('Permission-25', 'managed_volume:*'),
  ('Permission-26', 'patch:*'),
  ('Permission-27', 'restart_server'),
  ('Permission-28', 'tenant:create:*'),
  ('Permission-29', 'tenant:delete:*');

INSERT INTO role_permission (role_id, permission_id)
  SELECT r.id, p.id FROM role r CROSS JOIN permission p WHERE r.public_id = 'Role-1';

INSERT INTO user (public_id, first_name, last_name, role_id)
  SELECT 'system_sched', 'System', 'Scheduler', r.id FROM role r WHERE r.public_id = 'Role-1';
