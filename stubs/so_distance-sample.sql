-- Sample data for the SQL Server stand-in (made up, for trying the app).
INSERT INTO country_master (countryid, countryName) VALUES (1, 'India'), (2, 'Netherlands'), (3, 'Singapore'), (4, 'United States');

INSERT INTO port_master (PortId, PortName, country_name) VALUES
    (1, 'Mumbai', 1), (2, 'Rotterdam', 2), (3, 'Singapore', 3), (4, 'Houston', 4), (5, 'Chennai', 1);

-- ROUTE 1 Via Suez, 2 Via Cape, 3 Via Panama, empty: direct. Each pair is stored one way only.
INSERT INTO DISTANCE_MASTER (FromPortId, ToPortId, Short_dis, Long_dis, nm250_dis, nm600_dis, ROUTE) VALUES
    (1, 2, 6342, 6490, 6300, 6450, '1'),
    (1, 2, 10680, 0, 10600, 10650, '2'),
    (3, 2, 8288, 8420, 8250, 8400, '1'),
    (4, 1, 12040, 12300, 12000, 12250, ''),
    (4, 1, 9985, 10150, 9950, 10100, '1'),
    (4, 1, 11920, 12100, 11900, 12050, '2'),
    (4, 1, 12680, 12900, 12650, 12850, '3');

INSERT INTO business_profile (bid, bname) VALUES (1, 'Ship Owner'), (2, 'Ship Broker'), (3, 'Port Agent'), (4, 'Charterer');
