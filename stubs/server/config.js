// parse-server config for the local placesivepooped backend (run from stubs/server: start.sh).
const path = require('path');
const { FileSystemAdapter } = require('parse-server');
const url = 'http://127.0.0.1:1337/parse';
module.exports = {
  appId: 'placesivepooped',
  clientKey: 'placesivepooped-client',
  masterKey: 'placesivepooped-master',
  databaseURI: 'postgres://placesivepooped:placesivepooped@127.0.0.1:5433/placesivepooped',
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  serverURL: url,
  publicServerURL: url,
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  // the app finds users by email and lists followers' emails, as the hosted Parse allowed
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  filesAdapter: new FileSystemAdapter(),
  fileUpload: { allowedFileUrlDomains: ['127.0.0.1', 'localhost'] },
  cloud: path.join(__dirname, '../../cloud/main.js'),
  push: { adapter: require('./push-adapter') },
  auth: { facebook: require('./facebook-auth') },
};
