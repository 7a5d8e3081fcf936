-- What the cost rows and the record of cost retrievals hold (cost.CostDao): per working
-- environment, month (YYYY-MM) and AWS product, the unblended cost summed from the AWS detailed
-- billing report of that month, and the part of it that paid for storage; per user and month, when
-- the user's report was last read.

ALTER TABLE cost
  ADD COLUMN working_environment_id VARCHAR(255) NOT NULL,
  ADD COLUMN month VARCHAR(7) NOT NULL,
  ADD COLUMN product_name VARCHAR(255) NOT NULL,
  ADD COLUMN amount DOUBLE NOT NULL,
  ADD COLUMN storage_amount DOUBLE NOT NULL,
  ADD KEY ix_cost_working_environment_month (working_environment_id, month);

ALTER TABLE monthly_cost_retrieval
  ADD COLUMN user_public_id VARCHAR(255) NOT NULL,
  ADD COLUMN month VARCHAR(7) NOT NULL,
  ADD COLUMN retrieved_at DATETIME NOT NULL,
  ADD UNIQUE KEY uk_monthly_cost_retrieval_user_month (user_public_id, month);
