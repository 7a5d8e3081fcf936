-- The rights the REST calls check besides those of V2 (common.ShiroPermissionValidator checks
-- "resource:action:tenant[:working environment]", or "user:action:<role of the other user>"),
-- and what each role gets: the Cloud Manager Admin everything; a Tenant Admin what acts on
-- working environments, its tenant and the non-admin users of its tenant; a Working Environment
-- Admin what acts on the working environments granted to it and reading its tenant. The tenant
-- and working-environment limits themselves are enforced by CommonPermissionValidatorHelper.
-- Also the directory (LDAP) account a user may log in with instead of a local password.

ALTER TABLE user ADD COLUMN ldap_user_name VARCHAR(255);

INSERT INTO permission (public_id, action) VALUES
  ('Permission-30', 'activedirectory:*'),
  ('Permission-31', 'aggregate:*'),
  ('Permission-32', 'on_premise_we:*'),
  ('Permission-33', 'we:*'),
  ('Permission-34', 'tenant:get'),
  ('Permission-35', 'tenant:update'),
  ('Permission-36', 'user:*'),
  ('Permission-37', 'user:*:Role-2'),
  ('Permission-38', 'user:*:Role-3'),
  ('Permission-39', 'we:get'),
  ('Permission-40', 'we:create_volume'),
  ('Permission-41', 'we:register');

INSERT INTO role_permission (role_id, permission_id)
  SELECT r.id, p.id FROM role r CROSS JOIN permission p
  WHERE r.public_id = 'Role-1' AND p.public_id IN ('Permission-30', 'Permission-31', 'Permission-32', 'Permission-33',
    'Permission-34', 'Permission-35', 'Permission-36');

INSERT INTO role_permission (role_id, permission_id)
  SELECT r.id, p.id FROM role r CROSS JOIN permission p
  WHERE r.public_id = 'Role-2' AND p.public_id IN ('Permission-31', 'Permission-32', 'Permission-33', 'Permission-34',
    'Permission-35', 'Permission-37', 'Permission-38');

INSERT INTO role_permission (role_id, permission_id)
  SELECT r.id, p.id FROM role r CROSS JOIN permission p
  WHERE r.public_id = 'Role-3' AND p.public_id IN ('Permission-31', 'Permission-34', 'Permission-39', 'Permission-40',
    'Permission-41');
