CREATE TABLE services (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(64) NOT NULL,
	type VARCHAR(32) NOT NULL,
	verify_url VARCHAR(255),
	api_user_id VARCHAR(64),
	api_user_password VARCHAR(64),
	external_service_id VARCHAR(64),
	create_dt DATETIME,
	update_dt DATETIME
);

CREATE TABLE service_routing_codes (
	id INT AUTO_INCREMENT PRIMARY KEY,
	service_id INT NOT NULL,
	display_name VARCHAR(64),
	description VARCHAR(255),
	return_code VARCHAR(32),
	create_dt DATETIME,
	update_dt DATETIME
);
