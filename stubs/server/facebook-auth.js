// Facebook auth adapter stand-in: accepts any authData with id and access_token, no network.
const Parse = require('parse/node').Parse;
module.exports = {
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token) return Promise.resolve();
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  },
  validateAppId: () => Promise.resolve(),
};
